package unnamed;

/**
 * STAND-IN, not the real client. The real SmsSender pays for shop items by sending SMS through the
 * phone's carrier; that billing service can't be had here. This stand-in never sends and answers
 * every purchase as unpaid.
 */
public final class SmsSender {
    private GameEngine engine;

    /**
     * The real client throws ClassNotFoundException where the phone has no messaging API; this one
     * never does, so the game keeps its shop state.
     */
    public SmsSender(GameEngine engine) throws ClassNotFoundException {
        this.engine = engine;
    }

    public void open(String address) {
    }

    /**
     * Every send ends unpaid.
     */
    public void send(String label, String text, Object listener) {
        engine.applyUpgradeChoice(false);
    }
}
