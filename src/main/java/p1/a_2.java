package p1;

/**
 * A pending call-permission request, handed to the rationale dialog.
 */
public interface a_2 {
    /** Goes on and asks for the permission. */
    void a();

    /** Places the call after a grant. */
    void b();

    /** Gives up. */
    void cancel();
}
