package game;

/**
 * The screen geometry as GameScreen sees it: the constants of Palette.
 */
public interface Layout extends Palette {
}
