/*
 * Runs a scripted roadside encounter in two independent parts. The first spawns an NPC car with
 * two looping sprites once the player has moved up to y 316 or above while its lockCount is 0,
 * then drifts that car up and to the right on each update. The second steps through its own
 * states: it waits for the level state to reach 22, then for the player's collision box to overlap
 * zoneBounds, then stops the player and plays track 14, and when the sound ends it moves the level
 * to state 17. dispose releases the sprites and car only if they were spawned.
 */
package game;

import unnamed.AnimSprite;
import unnamed.Graphics2;
import unnamed.Point;
import unnamed.MenuScreen;
import unnamed.SoundManager;
import unnamed.SpriteSheet;

final class NpcEncounter extends Scene {
    /**
     * 0 until the NPC is spawned, then 1; nothing in this class sets it back, so the spawn happens
     * once.
     */
    private byte phase;
    private Npc npcCar;
    private GameStateMachine level;
    private PlayerSprite player;
    private AnimSprite npcSprite;
    private AnimSprite flagSprite;
    /**
     * Trigger zone given to GameUtil.overlaps in the same order as the player's box: x, y, then
     * the two extents.
     */
    private final short[] zoneBounds;

    public NpcEncounter(GameStateMachine level, PlayerSprite player) {
        this.zoneBounds = new short[]{446, 305, 30, 20};
        this.level = level;
        this.player = player;
    }

    public final void dispose() {
        // Before the spawn the sprites and car are null, so releasing them is only done in phase
        // 1.
        if (this.phase == 1) {
            this.flagSprite.release();
            this.flagSprite = null;
            this.npcSprite.release();
            this.npcSprite = null;
            this.npcCar.dispose();
            this.npcCar = null;
        }
    }

    /**
     * phase only records whether the NPC was spawned. The scripted steps run on getState.
     */
    public final void update() {
        if (this.phase == 1) {
            Npc npc;
            (npc = this.npcCar).x += 3;
            npc = this.npcCar;
            npc.y -= 2;
        } else {
            boolean near = false;

            // A smaller y means further up, so this becomes true once the player reaches the
            // threshold. A nonzero lockCount delays the spawn.
            if (this.player.y <= GameUtil.identity(316) && this.player.lockCount == 0)
                near = true;

            if (near) {
                this.phase = 1;

                this.npcCar = new Npc(GameUtil.identity(106), GameUtil.identity(350), (byte) 2, 0);
                this.npcCar.setState((byte) 77);

                // Both sprites share one sheet and differ only by animation index, 0 for the car
                // sprite and 1 for the flag.
                SpriteSheet npcSheet = new SpriteSheet();
                npcSheet.load("/npc/n1.dat", null, null);

                this.npcSprite = new AnimSprite(npcSheet);
                this.npcSprite.setAnimation(0);
                this.npcSprite.setLooping(true);

                this.flagSprite = new AnimSprite(npcSheet);
                this.flagSprite.setAnimation(1);
                this.flagSprite.setLooping(true);
            }
        }

        // Runs on every update whatever the phase, so the script can advance before or after the
        // spawn.
        switch (this.getState()) {
            case 0: {
                if (this.level.getState() == 22) {
                    this.player.setMode((byte) 3);
                    this.setState((byte) 23);
                }

                break;
            }
            case 23: {
                // Each call to getCollisionBox supplies one element: x and y offsets added to the
                // player's position, then the two extents.
                if (GameUtil.overlaps(this.player.x + this.player.getCollisionBox()[0], this.player.y + this.player.getCollisionBox()[1], this.player.getCollisionBox()[2], this.player.getCollisionBox()[3], this.zoneBounds[0], this.zoneBounds[1], this.zoneBounds[2], this.zoneBounds[3])) {
                    this.setState((byte) 24);
                    this.player.stopMoving();
                    this.player.velX = 0;
                    GameUtil.playMusic(14, false);
                }

                break;
            }
            case 24: {
                // Waits for the music started in state 24 to finish before handing control to the
                // level. State 3 has no case, so the script stops there.
                if (!SoundManager.isPlaying()) {
                    this.level.changeState(17);
                    this.setState((byte) 3);
                }

                break;
            }
        }
    }

    public final void draw(Graphics2 g) {
        Point cam = MenuScreen.getCamera();

        if (this.phase == 1) {
            int drawX = this.npcCar.x - cam.x;
            int drawY = this.npcCar.y - cam.y;

            // Both sprites use the same screen offset. The car is drawn between them, so the flag
            // sprite is layered above it. Each update() after draw advances that sprite's frame.
            this.npcSprite.draw(g, drawX - 28, drawY + 14);
            this.npcSprite.update();

            this.npcCar.draw(g);

            this.flagSprite.draw(g, drawX - 28, drawY + 14);
            this.flagSprite.update();
        }
    }
}
