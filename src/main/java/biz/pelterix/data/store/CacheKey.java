/*
 * A serializable key made of two longs and compared by value. Objects are equal only when they
 * have the same class and both halves match. hashCode XORs each long's halves and combines them
 * with 31.
 */
package biz.pelterix.data.store;

import java.io.Serializable;

public class CacheKey implements Serializable {

  private long high;
  private long low;

  public long getHigh() {
    return high;
  }

  public long getLow() {
    return low;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (int) (high ^ (high >>> 32));
    result = prime * result + (int) (low ^ (low >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    CacheKey other = (CacheKey) obj;
    if (high != other.high) return false;
    if (low != other.low) return false;
    return true;
  }
}
