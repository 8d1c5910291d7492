package app.aura.home;
/** SKELETON: replaced by the real class. */
final class Qr {
    int size;
    static Qr encode(String s) { return new Qr(); }
    boolean at(int x, int y) { return false; }
}
