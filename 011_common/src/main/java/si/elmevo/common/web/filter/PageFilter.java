/*
 * Serializable holder for paging input: the requested page number and rows per page, starting at
 * page 1 with 20 rows.
 */
package si.elmevo.common.web.filter;

import java.io.Serializable;

public class PageFilter implements Serializable {

  private static final long serialVersionUID = -7529527234105924691L;

  private Integer page = 1;

  private Integer showPerPage = 20;

  public Integer getPage() {
    return page;
  }

  /**
   * No range or null check is made, so whatever a caller binds is stored as is.
   */
  public void setPage(Integer page) {
    this.page = page;
  }

  public Integer getShowPerPage() {
    return showPerPage;
  }

  public void setShowPerPage(Integer showPerPage) {
    this.showPerPage = showPerPage;
  }

  @Override
  public String toString() {
    return "PageFilter [page=" + page + ", showPerPage=" + showPerPage + "]";
  }

}
