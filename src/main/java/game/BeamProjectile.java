package game;

import java.util.Vector;

import unnamed.AnimSprite;
import unnamed.MathUtil;

/**
 * Weapon 1's beam: flies 12 px a tick from where the attack missed, through every enemy in its
 * way (each takes 6 + 4 * level once), and fades after 160 px. Animation 13 of effect sheet 5
 * (/ef/effect), mirrored when facing -x. Kind 2 like the wave shot, so shots never hit shots.
 */
final class BeamProjectile extends Actor2 {
    private int startX;
    private Vector struck = new Vector();

    public BeamProjectile(byte facing, int x, int y, byte level) {
        super(x, y, facing);
        kind = 2;
        startX = x;
        power = 6 + 4 * level;
        animation = new AnimSprite(GameState.loadEffectSprite(5));
        animation.setAnimation(13);
        animation.setLooping(true);
    }

    public final void update() {
        x += facing == 8 ? -12 : 12;
        updateBoxes();
        if (attackBoxes != null && GameUtil.hasElements(GameState.sprites)) {
            for (int i = 0; i < GameState.sprites.size(); i++) {
                Actor2 enemy = (Actor2) GameState.sprites.elementAt(i);
                if (enemy.kind == 1 || enemy.kind == 2 || enemy.kind == 8 || enemy.kind == 20 || enemy.hurtBoxes == null
                        || struck.contains(enemy)) {
                    continue;
                }
                for (int b = 0; b < enemy.hurtBoxes.length; b++) {
                    if (GameUtil.overlaps(attackBoxes[0], enemy.hurtBoxes[b])) {
                        struck.addElement(enemy);
                        enemy.setReaction((byte) 2);
                        enemy.takeDamage(power);
                        break;
                    }
                }
            }
        }
        if (MathUtil.abs(x - startX) >= 160) {
            dead = true;
        }
    }

    public final void release() {
        super.release();
        struck.removeAllElements();
    }
}
