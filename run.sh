#!/usr/bin/env bash
# Builds the MIDlet, starts the stand-in server (stubs/server) on port 85 and opens the MIDlet in
# MicroEmulator's phone window. game.host.example (RoomConfig.serverHost) resolves to this machine
# through the JVM hosts file. Extra arguments go to the stand-in (--seed N, --wall FILE, --delay S).
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
printf '127.0.0.1 localhost game.host.example\n' > target/hosts
java -cp target/classes server.StandInServer 85 "$@" &
server=$!
trap 'kill $server' EXIT
java -Djdk.net.hosts.file=target/hosts -cp "$(cat target/emulator.classpath):target/chatgame-1.6.6.jar" \
    org.microemu.app.Main app.chat.GameMidlet
