#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): fetches the androidx AARs, which Maven puts on no class
# path, unpacks their classes into target/classes (test AARs into target/test-classes), compiles their
# R classes and resources with Debian's aapt, and tells Robolectric where the manifest and resources are.
set -euo pipefail
t=$PWD/target
main="androidx.activity:activity:1.9.3 androidx.activity:activity-ktx:1.9.3
androidx.activity:activity-compose:1.9.3 androidx.annotation:annotation-experimental:1.4.1
androidx.arch.core:core-runtime:2.2.0 androidx.autofill:autofill:1.0.0
androidx.compose.animation:animation-android:1.7.6 androidx.compose.animation:animation-core-android:1.7.6
androidx.compose.foundation:foundation-android:1.7.6
androidx.compose.foundation:foundation-layout-android:1.7.6
androidx.compose.material:material-icons-core-android:1.7.6
androidx.compose.material:material-ripple-android:1.7.6 androidx.compose.runtime:runtime-android:1.7.6
androidx.compose.runtime:runtime-saveable-android:1.7.6 androidx.compose.ui:ui-android:1.7.6
androidx.compose.ui:ui-geometry-android:1.7.6 androidx.compose.ui:ui-graphics-android:1.7.6
androidx.compose.ui:ui-text-android:1.7.6 androidx.compose.ui:ui-unit-android:1.7.6
androidx.compose.ui:ui-util-android:1.7.6 androidx.compose.material3:material3-android:1.3.1
androidx.core:core:1.13.1 androidx.core:core-ktx:1.13.1 androidx.customview:customview-poolingcontainer:1.0.0
androidx.emoji2:emoji2:1.3.0 androidx.graphics:graphics-path:1.0.1 androidx.interpolator:interpolator:1.0.0
androidx.lifecycle:lifecycle-livedata-core:2.8.7 androidx.lifecycle:lifecycle-process:2.8.7
androidx.lifecycle:lifecycle-runtime-android:2.8.7 androidx.lifecycle:lifecycle-runtime-compose-android:2.8.7
androidx.lifecycle:lifecycle-runtime-ktx-android:2.8.7 androidx.lifecycle:lifecycle-viewmodel-android:2.8.7
androidx.lifecycle:lifecycle-viewmodel-compose-android:2.8.7 androidx.lifecycle:lifecycle-viewmodel-ktx:2.8.7
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.8.7 androidx.navigation:navigation-common:2.8.5
androidx.navigation:navigation-common-ktx:2.8.5 androidx.navigation:navigation-compose:2.8.5
androidx.navigation:navigation-runtime:2.8.5 androidx.navigation:navigation-runtime-ktx:2.8.5
androidx.profileinstaller:profileinstaller:1.3.1 androidx.savedstate:savedstate:1.2.1
androidx.savedstate:savedstate-ktx:1.2.1 androidx.startup:startup-runtime:1.1.1
androidx.tracing:tracing:1.1.0 androidx.versionedparcelable:versionedparcelable:1.1.1"
test="androidx.compose.ui:ui-test-android:1.7.6 androidx.compose.ui:ui-test-junit4-android:1.7.6
androidx.test:annotation:1.0.1 androidx.test:core:1.5.0 androidx.test:monitor:1.8.0
androidx.test:runner:1.5.0 androidx.test.espresso:espresso-core:3.5.0
androidx.test.espresso:espresso-idling-resource:3.7.0 androidx.test.ext:junit:1.1.5
androidx.test.services:storage:1.4.2"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/gen" "$t/aar/res"
items() { for a in $1; do IFS=: read -r g n v <<< "$a"
  echo "<artifactItem><groupId>$g</groupId><artifactId>$n</artifactId><version>$v</version><type>aar</type></artifactItem>"; done; }
copy() { echo "<execution><id>$1</id><phase>generate-resources</phase><goals><goal>copy</goal></goals><configuration>
  <outputDirectory>$1</outputDirectory><artifactItems>$(items "$2")</artifactItems></configuration></execution>"; }
cat > "$t/aar/pom.xml" <<POM
<project><modelVersion>4.0.0</modelVersion><groupId>aar</groupId><artifactId>aar</artifactId><version>1</version>
<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><executions>
$(copy main "$main")$(copy test "$test")</executions></plugin></plugins></build></project>
POM
mvn -q -B -f "$t/aar/pom.xml" generate-resources
args=() packages=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  d=$t/aar/res/$(basename "$aar" .aar)
  out=$t/classes; [[ $aar == */test/* ]] && out=$t/test-classes
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
  if [[ $out == */classes && -d $d/res ]]; then
    # aapt v1 against the API-29 framework reads neither <id name=../> nor android:lStar.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' {} +
    args+=(-S "$d/res")
  fi
  [[ $out == */classes ]] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$t/gen" -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
# R.java in src/main/java stays the app's R.
rm "$t/gen/site/calnolia/em/R.java"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=site.calnolia.em\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
