/*
 * Holds a group of Tile objects with a kind code and offers static checks over tile vectors:
 * pairs, triples, quads, sequences, and matching against exposed pungs. Tile.equals compares suit
 * and rank, so Vector.contains, indexOf and lastIndexOf all match tiles by value. Several checks
 * measure the distance between the first and last copy of a tile. That counts copies only when
 * equal tiles sit together, which insertSorted ensures.
 */
package game.mahjong;

import java.util.Vector;

public final class Meld
{
    public int kind;
    public Vector tiles;

    public Meld(Vector tile_codes, int meld_kind)
    {
        this.kind = meld_kind;
        this.tiles = new Vector();

        // Parses each code string into a new Tile, keeping the given order.
        for ( int i = 0; i < tile_codes.size(); i++ )
        {
            this.tiles.addElement( new Tile( (String) tile_codes.elementAt(i) ) );
        }
    }

    /**
     * Keeps the given Vector itself rather than copying it, so addTile also changes the caller's
     * vector; kind is set to -1.
     */
    public Meld(Vector tiles)
    {
        this.kind = -1;
        this.tiles = tiles;
    }

    /**
     * Returns the first tile whose last copy is three places after it, which in a sorted vector
     * means four copies; for example 2,5,5,5,5 returns the 5.
     */
    static final Tile findQuad(Vector tiles)
    {
        int i;
        for (i = 0; i < tiles.size(); i++)
        {
            Tile tile = (Tile) tiles.elementAt(i);
            if ( tiles.lastIndexOf(tile) - i == 3 )
            {
                return tile;
            }
        }
        return null;
    }

    /**
     * Returns the first hand tile that equals lastTile and also matches the first tile of an
     * exposed three-tile pung; four-tile groups fail the size check. If nothing matches, null is
     * returned.
     */
    static final Tile findWaitingTile( Vector hand, Vector melds, Meld targetMeld, Tile lastTile )
    {
        int i, j;
        for (i = 0; i < hand.size(); i++)
        {
          Tile cur_tile = (Tile) hand.elementAt(i);
          //遍历所有明牌
          for ( j = 0; j < melds.size(); j++ )
          {
              Meld open_meld;
              //如果是碰牌，并且第一张牌和当前牌以及最新的牌一致
              if ( ( open_meld = (Meld) melds.elementAt(j) ).isPung() &&
                  open_meld.size() == 3 &&
                  ( open_meld.getTile(0).equals(lastTile) ) &&
                  ( open_meld.getTile(0).equals( cur_tile ) ) )
              {
                  return cur_tile;
              }
          }
        }
        return null;
    }

    final void addTile(Tile tile)
    {
        this.tiles.addElement(tile);
    }

    /**
     * positionIndex says where tile sits in the wanted run: 0 is lowest, needing rank+1 and
     * rank+2; 1 is middle, needing rank-1 and rank+1; 2 is highest, needing rank-1 and rank-2. For
     * rank 1 at position 2, stepDown(2) gives null, so the answer is false. Honor tiles and any
     * other index also give false.
     */
    static final boolean hasSequence(Vector tiles, Tile tile, int positionIndex)
    {
        Tile neighbor1 = null;
        Tile neighbor2 = null;

        if (positionIndex == 0)
        {
            neighbor1 = tile.next();
            neighbor2 = tile.stepUp(2);
        }

        if (positionIndex == 1)
        {
            neighbor1 = tile.next();
            neighbor2 = tile.previous();
        }

        if (positionIndex == 2)
        {
            neighbor1 = tile.previous();
            neighbor2 = tile.stepDown(2);
        }

        return neighbor1 != null && neighbor2 != null && tiles.contains(neighbor1) && tiles.contains(neighbor2);
    }

    static final boolean hasTriple(Vector tiles, int from, Tile tile)
    {
        // True when exactly three copies sit together: first and last indices 4 and 6 differ by 2,
        // while four copies give 3 and an absent tile gives 0.
        return tiles.lastIndexOf(tile) - tiles.indexOf(tile) == 2;
    }

    /**
     * True when at least two copies exist anywhere in the vector, so no ordering is needed; three
     * or four copies also pass.
     */
    static final boolean hasPair(Vector tiles, int from, Tile tile)
    {
        int firstIdx;
        int secondIdx;

        if ( (firstIdx = tiles.indexOf(tile)) < 0 )
        {
            return false;
        }

        if ((secondIdx = tiles.indexOf(tile, firstIdx + 1)) >= 0)
        {
            return true;
        }

        return false;
    }

    final Tile getTile(int index)
    {
        return (Tile) this.tiles.elementAt(index);
    }

    /**
     * Equal only with the same number of tiles matching position by position, so order matters.
     */
    public final boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }

        Meld meldB;

        if ((meldB = (Meld) obj).size() != this.size())
        {
            return false;
        }

        for (int i = 0; i < this.size(); i++)
        {
            Tile tileA = (Tile) this.tiles.elementAt(i);
            Tile tileB = meldB.getTile(i);

            if ( !tileA.equals(tileB) )
            {
                return false;
            }
        }

        return true;
    }

    /**
     * isPung also accepts quads, so the first exposed three- or four-tile group that starts with
     * tile is returned.
     */
    static final Meld findTriplet(Vector melds, Tile tile)
    {
        int i;
        for (i = 0; i < melds.size(); i++)
        {
            Meld meld;
            if ( (meld = (Meld) melds.elementAt(i) ).isPung())
            {
                Tile firstTile;
                if ((firstTile = meld.getTile(0)).equals(tile))
                {
                    return meld;
                }
            }
        }

        return null;
    }

    /**
     * Inserts before the first tile that is not smaller, keeping ascending suit-then-rank order.
     * An equal tile goes in front of its existing copies, and an empty vector just gets the tile
     * appended.
     */
    static final void insertSorted(Vector vector, Tile tile)
    {
        for (int i = 0; i < vector.size(); i++)
        {
            Tile currentTile = (Tile) vector.elementAt(i);

            if (tile.compareTo(currentTile) <= 0)
            {
                vector.insertElementAt(tile, i);
                return;
            }
        }

        vector.addElement(tile);
    }

    final boolean isQuad()
    {
        if (this.size() != 4)
        {
            return false;
        }

        Tile
            a = (Tile) this.tiles.elementAt(0),
            b = (Tile) this.tiles.elementAt(1),
            c = (Tile) this.tiles.elementAt(2),
            d = (Tile) this.tiles.elementAt(3);

            return ( a.equals(b) && b.equals(c) && c.equals(d) );
    }

    final boolean isPung()
    {
        if (this.isQuad())
        {
            return true;
        }

        if (this.size() != 3)
        {
            return false;
        }

        Tile
            a = (Tile) this.tiles.elementAt(0),
            b = (Tile) this.tiles.elementAt(1),
            c = (Tile) this.tiles.elementAt(2);

        return a.equals(b) && b.equals(c);
    }

    /**
     * Needs three same-suit number tiles already in ascending order: ranks 2,3,4 pass but 3,2,4 do
     * not. Checking only the first tile for honor is enough because all three share its suit.
     */
    final boolean isChow()
    {
        if (this.size() != 3)
        {
            return false;
        }

        if (!this.isSameSuit())
        {
            return false;
        }

        Tile tileA;

        if ((tileA = (Tile) this.tiles.elementAt(0)).isHonor())
        {
            return false;
        }

        Tile
            tileB = (Tile) this.tiles.elementAt(1),
            tileC = (Tile) this.tiles.elementAt(2);

        return tileB.equals(tileA.next()) && tileC.equals(tileB.next());
    }

    /**
     * A null vector or one with fewer than two tiles counts as a single suit.
     */
    static final boolean allSameSuit( Vector tiles )
    {
        if ( tiles == null  ) return true;

        if ( tiles.size() > 1 )
        {
            Tile firstTile = (Tile) tiles.elementAt(0);
            int suit = firstTile.suit;

            for (int i = 1; i < tiles.size(); i++)
            {
                Tile otherTile = (Tile) tiles.elementAt(i);

                if (otherTile.suit != suit)
                {
                    return false;
                }
            }

            return true;
        }

        return true;
    }

    final boolean isSameSuit()
    {
        return allSameSuit( this.tiles );
    }

    final int size()
    {
        return this.tiles.size();
    }
}
