package ad.report;

// AdLoader that can be taken off screen
public abstract class BoolAdState extends AdLoader {
    public abstract void hide(boolean reportClosed);
}
