/**
 * Stand-in for the payment popup, which is not rebuilt. Nothing in the program creates one.
 */
final class Popup {
    void open() {
    }

    void update() {
    }
}
