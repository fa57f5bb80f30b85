package ad.report;

// AdLoader variant that takes a boolean flag
public abstract class BoolAdState extends AdLoader {
    public abstract void setAdjusted(boolean adjusted);
}
