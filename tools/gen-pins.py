#!/usr/bin/env python3
"""Dev aid: regenerate the <dependencyManagement> pins between the PINS markers in pom.xml.
Gradle-published androidx POMs refer to one module sometimes with <type>aar</type>, sometimes untyped (=jar),
use exact ranges [x,x] and expect Gradle's highest-version-wins. Maven's management key includes the type, so
each module is pinned for both types (and for its -android/-jvm variants). Unused entries cost nothing."""
import re, sys
FAMILIES = [
  # (groupId, version property, [artifacts])
  ("androidx.compose.runtime", "compose.version", "runtime runtime-saveable runtime-livedata"),
  ("androidx.compose.ui", "compose.version", "ui ui-geometry ui-graphics ui-text ui-unit ui-util ui-test ui-test-junit4 ui-test-manifest ui-tooling ui-tooling-data ui-tooling-preview ui-viewbinding ui-text-google-fonts"),
  ("androidx.compose.foundation", "compose.version", "foundation foundation-layout"),
  ("androidx.compose.animation", "compose.version", "animation animation-core"),
  ("androidx.compose.material", "compose.version", "material material-ripple material-icons-core material-icons-extended"),
  ("androidx.compose.material3", "material3.version", "material3"),
  ("androidx.lifecycle", "lifecycle.version", "lifecycle-common lifecycle-common-java8 lifecycle-runtime lifecycle-runtime-ktx lifecycle-runtime-compose lifecycle-viewmodel lifecycle-viewmodel-ktx lifecycle-viewmodel-savedstate lifecycle-viewmodel-compose lifecycle-livedata lifecycle-livedata-core lifecycle-livedata-core-ktx lifecycle-livedata-ktx lifecycle-process lifecycle-service"),
  ("androidx.activity", "activity.version", "activity activity-ktx activity-compose"),
  ("androidx.core", "core.version", "core core-ktx"),
  ("androidx.navigation", "navigation.version", "navigation-common navigation-common-ktx navigation-runtime navigation-runtime-ktx navigation-compose"),
  ("androidx.security", "security-crypto.version", "security-crypto"),
  ("androidx.savedstate", "savedstate.version", "savedstate savedstate-ktx"),
  ("androidx.collection", "collection.version", "collection collection-ktx"),
  ("androidx.annotation", "annotation.version", "annotation"),
  ("androidx.annotation", "annotation-experimental.version", "annotation-experimental"),
  ("androidx.arch.core", "arch-core.version", "core-common core-runtime"),
  ("androidx.sqlite", "sqlite.version", "sqlite sqlite-framework sqlite-ktx"),
  ("androidx.room", "room.version", "room-common room-runtime room-ktx"),
  ("androidx.work", "work.version", "work-runtime work-runtime-ktx work-testing"),
  ("com.google.dagger", "dagger.version", "hilt-android dagger-lint-aar"),
  ("androidx.test.espresso", "espresso.version", "espresso-core espresso-idling-resource"),
  ("androidx.test", "androidx-test-core.version", "core core-ktx"),
  ("androidx.test", "androidx-test-monitor.version", "monitor"),
  ("androidx.test", "androidx-test-runner.version", "runner"),
  ("androidx.test.ext", "androidx-test-ext-junit.version", "junit"),
]
out = []
for g, prop, arts in FAMILIES:
    for a in arts.split():
        for name in (a, a + "-android", a + "-jvm"):
            for t in ("jar", "aar"):
                typ = "" if t == "jar" else "<type>aar</type>"
                out.append(f"      <dependency><groupId>{g}</groupId><artifactId>{name}</artifactId><version>${{{prop}}}</version>{typ}</dependency>")
pom = open("pom.xml").read()
pom = re.sub(r"(<!-- PINS BEGIN[^\n]*\n).*?(\s*<!-- PINS END)", lambda m: m.group(1) + "\n".join(out) + m.group(2), pom, flags=re.S)
open("pom.xml", "w").write(pom)
print(len(out), "pins")
