/*
 * Filters real estate by name and owner ids, with a flag to load the owner too. ownerIds starts as
 * an empty immutable list, while name is returned as stored and may be null.
 */
package ch.horizon.finance.domain.property;

import ch.horizon.core.data.base.domain.BaseSearch;

import java.util.List;

public class RealEstateSearch extends BaseSearch {

  private String name;

  private boolean fetchOwner;

  private List<Long> ownerIds = List.of();

  public List<Long> getOwnerIds() {
    return ownerIds;
  }

  public void setOwnerIds(List<Long> ownerIds) {
    // Null becomes an empty list. Otherwise List.copyOf stores an unmodifiable copy and throws
    // NullPointerException if any id in the list is null.
    this.ownerIds = ownerIds == null ? List.of() : List.copyOf(ownerIds);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }


  public boolean isFetchOwner() {
    return fetchOwner;
  }

  public void setFetchOwner(boolean fetchOwner) {
    this.fetchOwner = fetchOwner;
  }
}
