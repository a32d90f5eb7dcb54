/*
 * Holds a label-sorted copy of the prosets and narrows it to a visible list by matching search
 * terms against a multi-line description of each proset. Filter text is lowercased and split on
 * commas, and a proset is kept when its description contains any term.
 */
package com.raldefen.realfire.internal.compareprosets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ProsetFilter {
  private List<Proset> allProsets;

  protected List<Proset> visibleProsets;

  protected CompareMode mode = CompareMode.all;

  protected String nameFilter;
  protected List<String> nameTerms = new ArrayList<>();

  protected String filterText;
  protected List<String> filterTerms = new ArrayList<>();

  public ProsetFilter(List<Proset> prosets) {
    allProsets = prosets.stream()
        .sorted((a, b) -> Dtils.compareStringsIgnoreCase(a.getLabel(), b.getLabel()))
        .collect(Collectors.toList());
    // Until applyFilter runs, the visible list is the given list in its own order, not the sorted
    // copy.
    visibleProsets = prosets;
  }

  public List<Proset> getVisibleProsets() {
    return visibleProsets;
  }

  public Proset getProset(Integer row) {
    return visibleProsets.get(row);
  }

  public void applyFilter(String text) {
    filterText = Dtils.emptyIfNull(text).toLowerCase();
    filterTerms = Dtils.fromCsv(filterText);
    // reapply filter on search text
    if (Dtils.isBlank(filterText)) {
      visibleProsets = allProsets;
    } else {
      this.visibleProsets = allProsets.stream().filter(item -> matchesFilter(describe(item)))
          .collect(Collectors.toList());
    }
  }

  /**
   * Returns true if the filter text matches given text. Supports comma separated filter terms; the
   * text is matched if it contains any of the filter terms.
   */
  protected boolean matchesFilter(String text) {
    if (Dtils.isBlank(filterText)) {
      return true;
    }
    text = text.toLowerCase();
    for (String word : filterTerms) {
      if (text.contains(word)) {
        return true;
      }
    }
    return false;
  }

  public String describe(Proset proset) {
    // Take a profile labelled Admin that is not custom, with license L on connection C. This
    // yields "System Administrator\n(Profile* - L) \n C", where the asterisk marks a non-custom
    // proset.
    String name = Dtils.urlDecode(proset.getLabel());
    if (proset.isProfile() && name.equals("Admin")) {
      name = "System Administrator";
    }
    return new StringBuilder(String.valueOf(name)) 
        .append("\n(" + (proset.isProfile() ? "Profile" : "Permset") + (proset.isCustom() ? "" : "*"))
        .append(
            Dtils.isBlank(proset.getLicense()) ? "" : " - " + proset.getLicense())
        .append(") \n ").append(proset.getConnection().getName()).toString().trim();
  }
  
  protected String countLabel() {
    // Gives "12 Profiles/Permsets" when nothing is hidden, or "3 of 12 Profiles/Permsets" when the
    // filter hides some.
    return allProsets.size() == visibleProsets.size() ? visibleProsets.size() + " Profiles/Permsets"
        : visibleProsets.size() + " of " + allProsets.size() + " Profiles/Permsets";
  }

 

  /**
   * A name filter kept apart from the search text. matchesName applies it with the same lowercase
   * comma-term rule.
   */
  public void setNameFilter(String filter) {
    nameFilter = Dtils.emptyIfNull(filter).toLowerCase();
    nameTerms = Dtils.fromCsv(nameFilter);
  }

  protected boolean matchesName(String name) {
    if (Dtils.isBlank(nameFilter)) {
      return true;
    }
    name = name.toLowerCase();
    for (String word : nameTerms) {
      if (name.contains(word)) {
        return true;
      }
    }
    return false;
  }
}
