/*
 * Builds a user-agent string of space-separated name/version tokens. The versions injected at
 * construction are formatted once and cached in a. Each call to getUserAgent formats whatever the
 * global registrar holds at that moment and appends it after a space. The static component
 * declaration ties this publisher to a dependency on the set of library versions and to the
 * singleton factory b_2.
 */
package com.google.firebase.g;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.platforminfo.GlobalLibraryVersionRegistrar;
import com.google.firebase.platforminfo.LibraryVersion;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements UserAgentPublisher {
  private final String a;
  private final GlobalLibraryVersionRegistrar b;

  c_2(Set<LibraryVersion> versions, GlobalLibraryVersionRegistrar registrar) {
    this.a = a(versions);
    this.b = registrar;
  }

  public static Component<UserAgentPublisher> b() {
    return Component.builder(UserAgentPublisher.class)
        .add(Dependency.setOf(LibraryVersion.class))
        .factory(b_2.a())
        .build();
  }

  @Override
  public String getUserAgent() {
    if (b.getRegisteredVersions().isEmpty()) {
      return a;
    }

    // Example: cached "x/1" and registered {y/2, z/3} give "x/1 y/2 z/3".
    return a + " " + a(b.getRegisteredVersions());
  }

  private static String a(Set<LibraryVersion> versions) {
    StringBuilder sb = new StringBuilder();
    for (Iterator<LibraryVersion> iterator = versions.iterator(); iterator.hasNext(); ) {
      LibraryVersion version = iterator.next();
      sb.append(version.getLibraryName());
      sb.append('/');
      sb.append(version.getVersion());
      // The space goes only between tokens, so there is no trailing space, and an empty set yields
      // an empty string.
      if (iterator.hasNext()) {
        sb.append(' ');
      }
    }
    return sb.toString();
  }
}
