package ad.report;

public abstract class AdStateC extends AdLoader { }
