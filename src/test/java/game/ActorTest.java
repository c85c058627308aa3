package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import unnamed.Canvas2;
import unnamed.Emulator;
import unnamed.InputState;
import unnamed.SpawnPoint;

public class ActorTest {

    private static final int FLOOR = 144;
    private PlayerSprite player;

    @Before
    public void setUp() throws Exception {
        Emulator.init();
        GameState.setStageId(3);
        Canvas2 map = new Canvas2();
        map.load("/game/actor.map");
        GameState.canvas = map;
        GameState.sprites = new Vector();
        InputState.clear();
        GameState.lives = 3;
        GameScreen.playerStats = new int[32];
        player = new PlayerSprite(48, 100);
        GameState.player = player;
    }

    /** One frame of the player, with its animation ticking as the draw would. */
    private void tick(int frames) {
        for (int i = 0; i < frames; i++) {
            InputState.nextFrame();
            player.update();
            player.animation.update();
        }
    }

    @Test
    public void playerWalksJumpsAndLandsOnTheFloor() {
        tick(20);
        assertEquals(0, player.getState());
        assertEquals(FLOOR + 1, player.y);
        InputState.keyDown(32);
        tick(10);
        assertEquals(1, player.getState());
        int walked = player.x;
        assertTrue(walked > 100);
        InputState.keyDown(4);
        tick(12);
        InputState.keyUp(4);
        InputState.keyUp(32);
        assertTrue(player.y < FLOOR - 20);
        tick(40);
        assertEquals(FLOOR + 1, player.y);
        assertTrue((player.contactFlags & 4) != 0);
        assertTrue(player.x > walked);
    }

    @Test
    public void anAttackBoxTakesAnEnemysHealth() throws Exception {
        Method load = GameState.class.getDeclaredMethod("loadMonsterSprite", int.class);
        load.setAccessible(true);
        load.invoke(null, 0);
        tick(20);
        SpawnPoint spawn = new SpawnPoint();
        spawn.x = player.x + 18;
        spawn.y = FLOOR;
        ChaserEnemy enemy = new ChaserEnemy(player, spawn, (byte) 0);
        enemy.passive = true;
        GameState.sprites.addElement(enemy);
        int health = enemy.health;
        InputState.keyDown(64);
        for (int i = 0; i < 4 && enemy.health == health; i++) {
            enemy.update();
            tick(1);
        }
        assertEquals(health - 24, enemy.health);
        assertEquals(2, enemy.getState());
    }

    @Test
    public void tilesStopAnActorOnEachSide() {
        Actor actor = new Actor(100, 130);
        actor.collisionBox = new short[]{-10, -40, 20, 40};
        actor.velY = 20;
        actor.updateMovement();
        actor.resolveTiles();
        assertEquals(FLOOR, actor.y);
        assertEquals(4, actor.contactFlags & 4);
        actor.velY = 0;
        actor.velX = 30;
        actor.x = 330;
        actor.updateMovement();
        actor.resolveTiles();
        assertEquals(2, actor.contactFlags & 2);
        assertEquals(350, actor.x);
        actor.setPosition(140, 120);
        actor.velX = 0;
        actor.velY = -20;
        actor.updateMovement();
        actor.resolveTiles();
        assertEquals(1, actor.contactFlags & 1);
        assertEquals(72 + 40, actor.y);
    }

    @Test
    public void aTimedHitKnocksTheEnemyBackAndALightOneDoesNot() {
        SpawnPoint spawn = new SpawnPoint();
        spawn.x = 200;
        spawn.y = FLOOR;
        Actor2 enemy = new Actor2(player, spawn);
        enemy.setFacing((byte) 8);
        enemy.setReaction((byte) 1);
        enemy.takeDamage(10);
        assertEquals(50, enemy.health);
        assertEquals(0, enemy.getState());
        assertTrue(enemy.isShielded());
        enemy.setKnockback(1);
        enemy.setReaction((byte) 2);
        enemy.takeDamage(10);
        assertEquals(9, enemy.getState());
        assertTrue(enemy.velX > 0);
        assertTrue(enemy.velY < 0);
    }

    @Test
    public void theIceHurtsAFrozenEnemyYetLeavesItOpenToHits() {
        SpawnPoint spawn = new SpawnPoint();
        spawn.x = 200;
        spawn.y = FLOOR;
        Actor2 enemy = new Actor2(player, spawn);
        EnemyLink ice = new EnemyLink(enemy, true, enemy.y);
        enemy.setLink(ice);
        for (int i = 0; i < GameScreen.frameDivisor / 2; i++) {
            enemy.update();
            ice.update();
        }
        assertEquals(56, enemy.health);
        assertFalse(enemy.isShielded());
        assertEquals(ice, enemy.getLink());
    }

    @Test
    public void anInvulnerableEnemyTakesNoDamageYetStrikesTheHero() {
        tick(20);
        SpawnPoint spawn = new SpawnPoint();
        spawn.x = player.x;
        spawn.y = FLOOR;
        Actor2 enemy = new Actor2(player, spawn);
        enemy.invulnerable = true;
        enemy.takeDamage(10);
        assertEquals(60, enemy.health);
        // the thrown enemies of the boss' second phase counter the hero on their first touch
        enemy.attackBoxes = player.hurtBoxes;
        GameState.sprites.addElement(enemy);
        tick(1);
        assertTrue(enemy.hitFlag);
        assertEquals(25, player.getState());
    }

    @Test
    public void deathsRecordTheirCause() {
        tick(20);
        // a short drop is safe, a long one kills on landing
        player.checkpointY = player.y - 100;
        player.updateTiles();
        assertTrue(player.health > 0);
        player.checkpointY = player.y - 400;
        player.updateTiles();
        assertEquals(18, player.getState());
        assertEquals(player.DEATH_FALL, player.deathCause);
        // a touch of a 0x1000 tile
        PlayerSprite other = new PlayerSprite(48, 100);
        GameState.player = other;
        GameState.canvas.tiles[1][5] = 4096;
        player = other;
        tick(20);
        assertEquals(18, player.getState());
        assertEquals(player.DEATH_POISON, player.deathCause);
    }
}
