package game;

/**
 * Resource table of the rhythm challenge (BattleScene). loadOrders holds, per stageId 0..2, the
 * resource ids in the order loadStep loads them, one per call; resourcePaths maps an id to its file.
 * Ids: 0-8 the three charts of stages 0, 1 and 2; 9-11 the stage layer sheet; 12 player sheet;
 * 13 enemy sheet; 14 lane-0 enemy image; 15-16 recoloured enemy images (SpriteLoader patch
 * files); 17 hud sheet; 18 lane button sheet; 19 gauge sheet; 20, 23, 24 tiled backgrounds;
 * 21 sign strip; 22 cloud bands; 25-27 the stage music that a stage's charts share; 28 gauge
 * image; 29-31 unused; 32 dialog title image; 33 name image; 34 dialog panel sheet; 35
 * tutorial prompt sheet.
 */
final class StageData {
    static final int[][] loadOrders = {
            {0, 1, 2, 9, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 32, 33, 34, 35},
            {3, 4, 5, 10, 12, 13, 14, 15, 16, 17, 18, 19, 23, 32, 33, 34, 35},
            {6, 7, 8, 11, 12, 13, 14, 15, 16, 17, 18, 19, 24, 32, 33, 34, 35}};

    static final String[] resourcePaths = {
            "/100kill/c0_0", "/100kill/c0_1", "/100kill/c0_2",
            "/100kill/c1_0", "/100kill/c1_1", "/100kill/c1_2",
            "/100kill/c2_0", "/100kill/c2_1", "/100kill/c2_2",
            "/100kill/ui/s0.dat", "/100kill/ui/s1.dat", "/100kill/ui/s2.dat",
            "/100kill/ui/player.dat", "/100kill/ui/enemy.dat", "/100kill/ui/e0.png",
            "/100kill/ui/e1.bin", "/100kill/ui/e2.bin", "/100kill/ui/hud.dat",
            "/100kill/ui/key.dat", "/100kill/ui/gauge.dat", "/100kill/ui/bg0.png",
            "/100kill/ui/sign.png", "/100kill/ui/cloud.png", "/100kill/ui/bg1.png",
            "/100kill/ui/bg2.png", "/au/k0.mid", "/au/k1.mid", "/au/k2.mid",
            "/100kill/ui/gauge.png", null, null, null,
            "/100kill/ui/title.png", "/100kill/ui/name.png", "/100kill/ui/dialog.dat",
            "/100kill/ui/target.dat"};
}
