package com.esri.arcgis.discovery.admin.site;

/**
 * A site import that failed. The cause says why; the report holds the steps done before; the
 * rollback says whether the site was put back as it was, or null when nothing had been changed.
 */
public class ImportOpException extends Exception {
  private static final long serialVersionUID = 1L;

  private final ImportSiteOpResult report;
  private final ImportOpMsg rollback;

  public ImportOpException(Throwable cause, ImportSiteOpResult report, ImportOpMsg rollback) {
    // Takes the cause's message as its own, so a null cause throws NullPointerException.
    super(cause.getMessage(), cause);
    this.report = report;
    this.rollback = rollback;
  }

  public ImportSiteOpResult getReport() {
    return report;
  }

  public ImportOpMsg getRollback() {
    return rollback;
  }
}
