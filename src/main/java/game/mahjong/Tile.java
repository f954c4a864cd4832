/*
 * Represents a tile as a suit and a zero-based rank, plus a code string of the two numbers joined.
 * Suits 0 to 2 are numbered with ranks 0 to 8, suit 3 has ranks 0 to 3 and suit 4 ranks 0 to 2, as
 * description shows. equals and compareTo work on suit and rank, which lets Vector searches and
 * Meld.insertSorted use them. stepUp and stepDown build neighbours for sequence checks.
 */
package game.mahjong;

public final class Tile
{
    public int suit;
    public int rank;

    private String code;

    public boolean marked;

    private static final String[] numerals =
        {
            "一", "二", "三", "四", "五", "六", "七", "八", "九"};

    public boolean selected = false;


    private Tile(int suit, int rank)
    {
        this.marked = false;
        this.suit = suit;
        this.rank = rank;
        this.code = String.valueOf(this.suit) + String.valueOf(this.rank);
    }

    public Tile(String code)
    {
        this.marked = false;
        // The first character is the suit and the rest is the rank, so "27" gives suit 2, rank 7;
        // code is rebuilt from the parsed numbers.
        this.suit = Integer.parseInt(code.substring(0, 1));
        this.rank = Integer.parseInt(code.substring(1));
        this.code = String.valueOf(this.suit) + String.valueOf(this.rank);
    }

    public final int compareTo(Tile other)
    {
        // Orders by suit, then rank: suit 1 rank 2 compared with suit 0 rank 8 gives 1.
        return this.suit == other.suit ? this.rank - other.rank : this.suit - other.suit;
    }

    public final boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }

        Tile
            a = this,
            b = (Tile) obj;

        // marked and selected play no part, so two tiles with different flags are still equal.
        return a.suit == b.suit && a.rank == b.rank;
    }

    /**
     * 返回牌的中文名称
     */
    public final String description()
    {

        // Ranks are zero-based, so suit 2 rank 7 reads as 八条; any unknown combination gives an
        // empty string.
        if (suit < 3)
        {
            if (suit == 0)
            {
                return numerals[rank] + "万";
            }
            if (suit == 1)
            {
                return numerals[rank] + "饼";
            }
            if (suit == 2)
            {
                return numerals[rank] + "条";
            }
        }

        if (suit == 3)
        {
            if (rank == 0)
            {
                return "东风";
            }
            if (rank == 1)
            {
                return "南风";
            }
            if (rank == 2)
            {
                return "西风";
            }
            if (rank == 3)
            {
                return "北风";
            }
        }

        if (suit == 4)
        {
            if (rank == 0)
            {
                return "红中";
            }
            if (rank == 1)
            {
                return "发财";
            }
            if (rank == 2)
            {
                return "白板";
            }
        }

        return "";
    }

    /**
     * Only numbered suits have neighbours, and a result below rank 0 is null; for example rank 1
     * stepped down by 2 gives null.
     */
    public final Tile stepDown(int step)
    {
        if (this.suit > 2)
        {
            return null;
        }
        else
        {
            if (this.rank - step < 0)
            {
                return null;
            }
            else
            {
                return new Tile(this.suit, this.rank - step);
            }
        }
    }

    public final Tile previous()
    {
        return this.stepDown(1);
    }

    public final String getCode()
    {
        return this.code;
    }

    /**
     * Returns null for honor tiles or past rank 8; for example rank 7 stepped up by 2 gives null.
     */
    public final Tile stepUp(int step)
    {
        if (this.suit > 2)
        {
            return null;
        }
        else
        {
            if (this.rank + step > 8)
            {
                return null;
            }
            else
            {
                return new Tile(this.suit, this.rank + step);
            }
        }
    }

    public final Tile next()
    {
        return this.stepUp(1);
    }

    public final boolean isWind()
    {
        return this.suit == 3;
    }

    public final boolean isDragon()
    {
        return this.suit == 4;
    }

    public final boolean isHonor()
    {
        return this.isWind() || this.isDragon();
    }
}
