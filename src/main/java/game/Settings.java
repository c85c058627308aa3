package game;

import unnamed.AnimSprite;
import unnamed.Graphics2;
import unnamed.MathUtil;
import unnamed.SpawnInfo;
import unnamed.SpriteSheet;

/**
 * The key-hint panel of a stage whose map has hint records (Canvas2.skillData). When the actor
 * reaches a hint's point (24 px before it) or passes it, within 96 px up or down, that hint is
 * shown once as a SpriteOverlay and unlocks its keys (the stage-0 tutorial starts with the right
 * keys only).
 * While it is up, isActive() holds the enemies (only the player moves), the pause key is locked
 * and the soft keys are drawn. Both overlay layers are the shared sprites of /gui/hint.dat.
 */
final class Settings {
    public static AnimSprite frontSprite;
    public static AnimSprite backSprite;
    /** Set while a hint is shown: GameScreen draws the soft keys. */
    public static boolean enabled;
    /** Set while a hint is shown: the pause key is ignored. */
    public static boolean pauseLocked;
    private static SpriteSheet sheet;
    public Actor actor;
    private SpawnInfo[] hints;
    private boolean[] shown;
    private SpriteOverlay overlay;

    public Settings(Actor actor) {
        this.actor = actor;
        hints = GameState.canvas.skillData;
        shown = new boolean[hints.length];
    }

    public static void loadResources() {
        if (sheet == null) {
            sheet = new SpriteSheet();
            sheet.load("/gui/hint.dat", null, null);
        }
    }

    public static void loadImages() {
        if (frontSprite == null) {
            loadResources();
            frontSprite = new AnimSprite(sheet);
            backSprite = new AnimSprite(sheet);
        }
    }

    public final boolean isActive() {
        return overlay != null;
    }

    /** Opens the first hint not yet shown whose point the actor has reached. */
    public final void update() {
        if (overlay != null || actor == null) {
            return;
        }
        for (int i = 0; i < hints.length; i++) {
            SpawnInfo hint = hints[i];
            if (!shown[i] && actor.x >= hint.x - 24 && MathUtil.abs(actor.y - hint.y) <= 96) {
                shown[i] = true;
                overlay = new SpriteOverlay(this, hint);
                GameState.setControlFlags(GameScreen.keyMask | GameState.encodeFlags(hint.keys));
                enabled = true;
                pauseLocked = true;
                return;
            }
        }
    }

    /** Closes the hint once it has been drawn for its time. */
    public final void animate() {
        if (overlay != null && overlay.isReadyToRemove()) {
            overlay = null;
            enabled = false;
            pauseLocked = false;
        }
    }

    public final void draw(Graphics2 g) {
        if (overlay != null) {
            overlay.draw(g);
        }
    }

    public final void release() {
        overlay = null;
        enabled = false;
        pauseLocked = false;
        GameState.disposeAnim(frontSprite);
        frontSprite = null;
        GameState.disposeAnim(backSprite);
        backSprite = null;
        GameState.disposeData(sheet);
        sheet = null;
    }
}
