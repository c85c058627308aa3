package game;

import unnamed.AnimSprite;
import unnamed.SpriteSheet;

/**
 * The vehicle of the stage-2 NPC that NpcEncounter spawns and flies off: animation 2 + n of
 * /npc/n1.dat, looping, drawn at its world position like any actor.
 */
final class Npc extends Actor {
    private SpriteSheet sheet;

    public Npc(int x, int y, byte dir, int n) {
        super(x, y);
        facing = dir;
        sheet = new SpriteSheet();
        sheet.load("/npc/n1.dat", null, null);
        animation = new AnimSprite(sheet);
        animation.setAnimation(2 + n);
        animation.setLooping(true);
    }

    public final void release() {
        super.release();
        GameState.disposeData(sheet);
        sheet = null;
    }
}
