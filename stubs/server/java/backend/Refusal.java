package backend;

/** The backend refuses a request: CODE other than 200, with MSG. */
public class Refusal extends Exception {
    public final String code;

    public Refusal(String code, String msg) {
        super(msg);
        this.code = code;
    }
}
