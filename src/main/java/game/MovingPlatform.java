package game;

import unnamed.Canvas2;
import unnamed.AnimSprite;
import unnamed.Graphics2;
import unnamed.MenuScreen;
import unnamed.Point;

final class MovingPlatform extends Creature
{

    public MovingPlatform(PlayerSprite playerSprite, int x, int y, int height)
    {
        super(x, 385);
        activationRange = 600;
        owner = playerSprite;
    }

    /**
     * True once the activation range lies wholly left of the view. With a camera x of 1000 and
     * range 600, that means x < 400 - scrollMargin.
     */
    public final boolean isDead()
    {
        Point point = MenuScreen.getCamera();
        return x + activationRange < point.x - Palette.scrollMargin;
    }

    public final void setup()
    {
        if(animation == null)
            animation = new AnimSprite(GameState.ladderSheet);
        animation.setAnimation(0);
        buildShape();
    }

    /**
     * Tile order matters. The whole old row is cleared before the new span is marked 255, so no
     * solid tiles are left behind where the platform was.
     */
    public final void update()
    {
        x += velX;
        tileRow = collisionBox[1] / Canvas2.tileHeight;
        for(int i = 0; i < GameState.canvas.columns; i++)
            GameState.setTile(i, tileRow, (short)0);

        buildShape();
        // mark the tiles covered by the platform's new position
        int left = collisionBox[0];
        // The right edge is inclusive. With x=100 and tileWidth 16, the box spans 184..616, which
        // marks columns 11 through 38.
        int right = collisionBox[0] + collisionBox[2];
        int firstColumn = left / Canvas2.tileWidth;
        int lastColumn = right / Canvas2.tileWidth;
        for(int column = firstColumn; column <= lastColumn; column++)
            GameState.setTile(column, tileRow, (short)255);

        // This shift comes after tile marking, so the sprite and owner checks below test the
        // position one step ahead.
        collisionBox[0] += velX;
        if(GameUtil.hasElements(GameState.sprites))
        {
            for(int l1 = 0; l1 < GameState.sprites.size(); l1++)
            {
                Actor2 sprite = (Actor2)GameState.sprites.elementAt(l1);
                short box[];
                if((box = sprite.getCollisionBox()) != null)
                {
                    // getCollisionBox is relative to the actor, so the actor position is added before
                    // testing overlap, in a copy so the actor's own box stays relative. One row more
                    // below it lets a sprite standing on the top touch the platform, which carries it.
                    box = new short[] {(short)(box[0] + sprite.x), (short)(box[1] + sprite.y), box[2], (short)(box[3] + 1)};
                    if(GameUtil.overlaps(collisionBox, box))
                    {
                        sprite.y = collisionBox[1];
                        sprite.moveBy(velX, 0);
                    }
                }
            }

        }
        // When the owner stands on the platform, it gets flag 4 and is placed 2 pixels above the
        // top, and its boxes are refreshed so later hit tests see the new y.
        if(collisionBox != null && GameUtil.overlaps(collisionBox[0], collisionBox[1], collisionBox[2], collisionBox[3], owner.getCollisionBox()[0] + owner.x, owner.getCollisionBox()[1] + owner.y, owner.getCollisionBox()[2], owner.getCollisionBox()[3]))
        {
            owner.contactFlags |= 4;
            owner.y = collisionBox[1] - 2;
            owner.updateBoxes();
        }
        if(((Actor)this).attackBoxes != null)
        {
            owner.updateBoxes();
            if(((Actor)owner).hurtBoxes != null)
            {
                for(int i2 = 0; i2 < ((Actor)this).attackBoxes.length; i2++)
                {
                    attackBoxes[i2][0] += velX;
                    int k2;
                    // The first hurt-box hit ends the whole update, so at most one reaction
                    // happens per frame.
                    for(k2 = 0; k2 < ((Actor)owner).hurtBoxes.length; k2++)
                        if(GameUtil.overlaps(owner.hurtBoxes[k2], attackBoxes[i2]))
                        {
                            if(owner.flashing || Actor.debugInvincible)
                            {
                                // Invulnerable owners are lifted onto the platform top (y - 169,
                                // the same as collisionBox[1]) instead of being knocked back.
                                owner.y = y - 169;
                                owner.setState((byte)2);
                                return;
                            }
                            owner.setState((byte)2);
                            owner.hurt(50);
                            owner.x -= 80;
                            return;
                        }

                }

            }
        }
    }

    public final void clearTiles()
    {
        // The platform row must be emptied here, because the inherited clear does not know which
        // row this platform wrote.
        for(int i = 0; i < GameState.canvas.columns; i++)
            GameState.setTile(i, tileRow, (short)0);

        super.clearTiles();
    }

    public final void buildShape()
    {
        if(collisionBox == null)
            collisionBox = new short[4];
        collisionBox[0] = (short)(x + 84);
        collisionBox[1] = (short)(y - 169);
        collisionBox[2] = 432;
        collisionBox[3] = (short)Canvas2.tileHeight;

        if(super.attackBoxes == null)
        {
            super.attackBoxes = new short[4][4];
            super.attackBoxes[0] = new short[4];
        }
        for(int i = 0; i < super.attackBoxes.length; i++)
        {
            // Four 61x37 boxes rise in a diagonal. Integer division gives offsets (0,-37),
            // (21,-74), (42,-111), (63,-149).
            super.attackBoxes[i][0] = (short)(x + (i * 84) / 4);
            super.attackBoxes[i][1] = (short)(y - ((i + 1) * 149) / 4);
            super.attackBoxes[i][2] = 61;
            super.attackBoxes[i][3] = 37;
        }

    }

    public final void render(Graphics2 g)
    {
        super.render(g);
    }

    private PlayerSprite owner;
    private int activationRange;
    private int tileRow = 0;
}
