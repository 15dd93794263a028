/*
 * Read-only category contract: sort order, leaf flag, icon resource, name and slug.
 */
package com.renvarix.encuentra24.ads.add.adapters;

public interface Category2 {
  int getSort();

  boolean isLeaf();

  int getImageResource();

  String getName();

  String getSlug();
}
