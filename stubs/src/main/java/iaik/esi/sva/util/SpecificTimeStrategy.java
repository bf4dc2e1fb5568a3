// Stand-in for the AdES validation library's SpecificTimeStrategy: validation at a given time.
package iaik.esi.sva.util;

import java.util.Date;

public class SpecificTimeStrategy implements TimeStrategy {
  private final Date time_;

  public SpecificTimeStrategy(Date time) {
    time_ = time;
  }

  public Date getTime() {
    return time_;
  }
}
