package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Canvas2Test {

    @Test
    public void mapLoadsTilesAndSpawns() throws Exception {
        Canvas2 map = new Canvas2();
        map.load("/unnamed/stage.map");
        assertEquals(4, map.columns);
        assertEquals(3, map.rows);
        assertEquals(96, map.getPixelWidth());
        assertEquals(72, map.getPixelHeight());
        assertEquals(0, map.tiles[0][0]);
        assertEquals(256, map.tiles[1][1]);
        assertEquals(16, map.tiles[2][1]);
        assertEquals(255, map.tiles[3][2]);
        assertEquals(2, map.spawns.length);
        assertEquals("机关枪警卫", map.spawns[1].name);
        assertEquals(72, map.spawns[1].x);
        assertEquals(40, map.spawns[1].y);
        assertEquals(2, map.itemSpawns[0].type);
        assertEquals(30, map.itemSpawns[0].x);
        assertEquals(112, map.skillData[0].id);
        assertEquals(2, map.skillData[0].anchor);
        assertEquals(50, map.skillData[0].y);
    }
}
