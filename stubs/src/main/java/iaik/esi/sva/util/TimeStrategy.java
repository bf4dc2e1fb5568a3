// Stand-in for the AdES validation library's TimeStrategy: the time a validation checks for.
package iaik.esi.sva.util;

import java.util.Date;

public interface TimeStrategy {
  Date getTime();
}
