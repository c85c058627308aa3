package game;

import java.util.Vector;

import unnamed.Graphics2;
import unnamed.MenuScreen;
import unnamed.Point;
import unnamed.SpawnPoint;

/**
 * Runs the river stages 3 and 8 (sceneType 1). The camera scrolls right at SPEED and carries the
 * boat with it. Every spawn point of the river map, whatever its name, is a hazard that drifts
 * at the boat (a WalkingEnemy shot from sheet /monster/f) once the view comes near it; touching
 * one costs the boat the hazard's power. At the map's end the stage is cleared (state 23); in
 * state 22 the boat sails off to the right and the stage ends (state 17).
 */
final class RiverStage {
    private static final int SPEED = 2;
    public static Vector actors;
    private static GameStateMachine engine;
    private static boolean[] spawned;

    public static void setup(GameStateMachine machine, byte stageId) {
        release();
        engine = machine;
        actors = new Vector();
        SpawnPoint[] spawns = GameState.canvas.spawns;
        spawned = new boolean[spawns == null ? 0 : spawns.length];
    }

    public static void update() {
        BoatSprite boat = GameState.boat;
        Point camera = MenuScreen.getCamera();
        if (engine.getState() == 22) {
            boat.x += 6;
            if (boat.x >= camera.x + Param.VIEW_WIDTH + 40) {
                engine.changeState(17);
            }
            return;
        }
        if (camera.x < GameState.canvas.getPixelWidth() - Param.VIEW_WIDTH) {
            camera.x += SPEED;
            boat.x += SPEED;
        } else if (engine.getState() == 1 && boat.getState() < 18) {
            engine.changeState(23);
        }
        SpawnPoint[] spawns = GameState.canvas.spawns;
        for (int i = 0; i < spawned.length; i++) {
            if (!spawned[i] && spawns[i] != null && spawns[i].x <= camera.x + Param.VIEW_WIDTH + 24) {
                spawned[i] = true;
                actors.addElement(new WalkingEnemy(spawns[i].x, spawns[i].y, GameUtil.halfTempo << 1, (byte) 0, 20));
            }
        }
        for (int i = actors.size() - 1; i >= 0; i--) {
            Actor hazard = (Actor) actors.elementAt(i);
            hazard.update();
            if (hazard.isDead()) {
                actors.removeElementAt(i);
                hazard.dispose();
            } else if (touches(hazard, boat)) {
                boat.hit(((Actor2) hazard).getAttackPower());
            }
        }
    }

    private static boolean touches(Actor hazard, Actor boat) {
        short[] box = boat.collisionBox;
        short[][] boxes = hazard.attackBoxes;
        if (boxes == null) {
            return false;
        }
        for (int i = 0; i < boxes.length; i++) {
            if (GameUtil.overlaps(boxes[i][0], boxes[i][1], boxes[i][2], boxes[i][3], boat.x + box[0], boat.y + box[1], box[2], box[3])) {
                return true;
            }
        }
        return false;
    }

    /** The river itself: the map. */
    public static void draw(Graphics2 g) {
        MenuScreen.drawMap(g, 0, 0);
    }

    /** The hazards, drawn over the river and under the boat. */
    public static void drawOverlay(Graphics2 g) {
        if (actors != null) {
            for (int i = 0; i < actors.size(); i++) {
                ((Actor) actors.elementAt(i)).draw(g);
            }
        }
    }

    public static void release() {
        GameState.disposeAll(actors);
        actors = null;
    }
}
