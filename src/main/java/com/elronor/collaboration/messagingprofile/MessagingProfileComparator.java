/*
 * Orders messaging profiles by name, ignoring case, and puts null profiles and null names after
 * all others; identical or equal profiles compare as 0.
 */
package com.elronor.collaboration.messagingprofile;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A default implemntation for comparing MessagingProfiles; compares them based on their name.
 * @see java.util.Comparator
 */

public class MessagingProfileComparator implements Serializable, Comparator<MessagingProfile> {

  /**
   * {@inheritDoc}
   */
  @Override
  public int compare(MessagingProfile mp1, MessagingProfile mp2) {
    if (mp1 == mp2) {
      return 0;
    }

    if (mp1 == null) {
      return 1;
    }
    if (mp2 == null) {
      return -1;
    }

    if (mp1.equals(mp2)) {
      return 0;
    }

    // Two unequal profiles whose names are both null compare as 0, and so do names such as "Alpha"
    // and "alpha".
    if (mp1.getName() == null) {
      return mp2.getName() == null ? 0 : 1;
    }
    if (mp2.getName() == null) {
      return -1;
    }
    return mp1.getName().compareToIgnoreCase(mp2.getName());
  }
}
