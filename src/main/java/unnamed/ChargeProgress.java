package unnamed;

/**
 * What is stored for one charge entry in RECORD_CHARGE: the amount paid so far (yuan) and the
 * number of dialog launches (9999 marks a finished non-repeatable entry).
 */
final class ChargeProgress {
    int paidAmount;
    int launchCount;

    ChargeProgress(int paidAmount, int launchCount) {
        this.paidAmount = paidAmount;
        this.launchCount = launchCount;
    }
}
