package ad.report;

public abstract class AdStateA extends AdLoader { }
