package ad.report;

public abstract class AdStateB extends AdLoader { }
