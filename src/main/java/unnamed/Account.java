package unnamed;

import javax.microedition.midlet.MIDlet;

import game.GameScreen;

/**
 * The game's charges and paid state. Entry 0 is the full game (needed from stage 4 on), 1 is 100
 * coins bought in the shop, 2 is a continue after game over. Every charge goes through the
 * Billing dialog; the single instance is the dialog's listener.
 */
public final class Account {
    private static Account instance;

    /**
     * Sets up the charge dialog and its entries; called once, when the menu is first built.
     */
    public static void bind(MIDlet midlet, GameScreen screen) {
        ChargeCanvas.configure(midlet, "短信计费", "本游戏部分内容需发送短信购买。", -6, -7);
        ChargeCanvas.addEntry(0, "GAME", "开启完整版",
                "<H>开启完整版\n试玩已结束。开启完整版即可继续挑战后面的全部关卡！\n需发送1条短信，4元（不含通信费）。是否开启？",
                400, false);
        ChargeCanvas.addEntry(1, "COINS", "购买金币",
                "<H>购买金币\n发送一条短信(2元)立即获得100个金币。\n需发送1条短信，2元/次（不含通信费）。是否购买？",
                200, true);
        ChargeCanvas.addEntry(2, "CONTINUE", "继续游戏",
                "<H>继续游戏\n生命已用完。立即复活，继续本关的挑战！\n需发送1条短信，2元/次（不含通信费）。是否继续？",
                200, true);
        instance = new Account();
        ChargeCanvas.setListener(instance);
    }

    /**
     * Called by the dialog once an entry is paid: grants what was bought.
     */
    void onCharged(int entryId) {
        if (entryId == 1) {
            GameScreen.addCoins(100);
        }
    }

    /**
     * True once the full game (entry 0) is paid.
     */
    public static boolean isSignedIn() {
        return ChargeCanvas.isChargeComplete(0);
    }

    /**
     * Shows the charge dialog for the entry and blocks until it is dismissed.
     * @return true if the entry is paid
     */
    public static boolean confirm(int entryId) {
        return ChargeCanvas.showAndWait(new Billing(entryId));
    }

    /**
     * The billing mode: true asks for the full game before any play. This build is the trial
     * one, where only stage 4 on needs the full game.
     */
    public static boolean isPremium() {
        return false;
    }
}
