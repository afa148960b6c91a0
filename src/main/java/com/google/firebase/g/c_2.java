package com.google.firebase.g;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements g {
  private final String a;
  private final d b;

  c_2(Set<e> versions, d registrar) {
    // The version string is computed once here, so elements added to the set later are never
    // reflected.
    this.a = a(versions);
    this.b = registrar;
  }

  public static Component<g> b() {
    return Component.builder(g.class)
        .add(Dependency.setOf(e.class))
        .factory(b_2.a())
        .build();
  }

  @Override
  public String a() {
    // When the registrar's set is empty the cached string is returned alone, avoiding a trailing
    // space.
    if (b.a().isEmpty()) {
      return a;
    }

    return a + " " + a(b.a());
  }

  private static String a(Set<e> versions) {
    StringBuilder sb = new StringBuilder();
    // Each entry becomes "a/b", entries joined by single spaces; an empty set yields "".
    for (Iterator<e> iterator = versions.iterator(); iterator.hasNext(); ) {
      e version = iterator.next();
      sb.append(version.a());
      sb.append('/');
      sb.append(version.b());
      if (iterator.hasNext()) {
        sb.append(' ');
      }
    }
    return sb.toString();
  }
}
