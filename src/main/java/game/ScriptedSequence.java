/*
 * Runs a scripted encounter as a state machine that advances once per update call, with the
 * inherited state value as the current step. Each step usually waits for the open dialog to close
 * (getCurrent returns -1) or for MenuScreen to report the camera settled, then shows the next
 * dialog and moves on.
 */
package game;

import unnamed.MenuScreen;

final class ScriptedSequence extends Scene
{

    public ScriptedSequence(PlayerSprite playerSprite, ScriptActor creature)
    {
        // Row 0 is the box (x, y, width, height) that the player is walked into; row 1 holds only
        // the x and y the camera is sent to.
        targetZones = (new short[][] { {
            525, 1021, 2, 10
        }, {
            9, 1036
        } });
        boss = creature;
        owner = playerSprite;
    }

    public final void update()
    {
        if(boss.getState() == 2 && (getState() == 0 || getState() == 37))
        {
            // The boss box is tested 15 further left and 19 wider, so with x 100 and width 50 the
            // test covers x from 85 with width 69.
            if(GameUtil.overlaps(boss.collisionBox[0]- 15, boss.collisionBox[1], boss.collisionBox[2]+ 19, boss.collisionBox[3], owner.x + owner.getCollisionBox()[0], owner.y + owner.getCollisionBox()[1], owner.getCollisionBox()[2], owner.getCollisionBox()[3]))
             {
                if(GameState.questComplete)
                {
                    GameState.dialog.show(20);
                    setState((byte)36);
                }
                else
                {
                    if(getState() == 0)
                    {
                        GameState.dialog.show(5);
                        setState((byte)30);
                        // Controls are set to 0 for the cutscene and restored with -1 once state
                        // 34 sees the camera settled.
                        GameState.setControlFlags(0);
                        return;
                    }
                }
            }
        } else
        if(getState() == 30)
        {
            if(GameState.dialog.getCurrent() == -1)
            {
                setState((byte)31);
                owner.setMode((byte)4);
            }
        } else
        if(getState() == 31)
        {
            // States 31 to 33 set contact bit 4 on the player each frame.
            owner.contactFlags |= 4;
            if(GameUtil.overlaps(targetZones[0][0], targetZones[0][1], targetZones[0][2], targetZones[0][3], owner.x + owner.getCollisionBox()[0], owner.y + owner.getCollisionBox()[1], owner.getCollisionBox()[2], owner.getCollisionBox()[3]))
            {
                owner.velX = 0;
                owner.stopMoving();
                owner.setState((byte)0);
                GameState.dialog.show(12);
                setState((byte)32);
            }
        } else
        if(getState() == 32)
        {
            owner.contactFlags |= 4;
            if(GameState.dialog.getCurrent() == -1)
            {
                GameState.origin.setPosition(targetZones[1][0], targetZones[1][1]);
                MenuScreen.follow(GameState.origin);
                stateTimer = 0;
                setState((byte)33);
            }
        } else
        if(getState() == 33)
        {
            owner.contactFlags |= 4;
            if(MenuScreen.isSettled())
            {
                stateTimer++;
                // Only frames after the camera settles are counted, so 32 settled frames pass
                // before the view returns to the player.
                if(stateTimer >= 32)
                {
                    MenuScreen.follow(owner);
                    setState((byte)34);
                    GameState.dialog.show(19);
                }
            }
        } else
        if(getState() == 34)
        {
            if(MenuScreen.isSettled())
            {
                GameState.setControlFlags(-1);
                setState((byte)37);
            }
        } else
        if(getState() == 36)
        {
            if(GameState.dialog.getCurrent() == -1)
            {
                GameState.encounterPending = false;
                boss.wake();
                // Controls take GameScreen.pressedKey here, not -1 as in the other restores.
                GameState.setControlFlags(GameScreen.pressedKey);
                setState((byte)3);
            }
        } else
        if(getState() == 29)
        {
            // Needs the action input, a game that is not busy, and the player box (x-12, y-24, 24
            // by 30) overlapping the fixed area at 40,137, 70 by 16.
            if(GameState.actionPressed && !GameState.busy && GameUtil.overlaps(40, 137, 70, 16, owner.x - 12, owner.y - 24, 24, 30))
            {
                GameState.dialog.show(26);
                setState((byte)28);
            }
        } else
        if(28 == getState() && GameState.dialog.getCurrent() == -1)
        {
            setState((byte)0);
            GameState.eventActive = false;
            GameState.setControlFlags(-1);
        }
    }

    private short targetZones[][];
    private ScriptActor boss;
    private PlayerSprite owner;
}
