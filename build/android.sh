# Build step (generate-sources): unpacks the AARs that Maven copied to target/aar, puts their classes on
# the class path (test-only ones in target/test-classes), links the app's res with theirs through aapt,
# which writes R for the app and for each library package, and readies the Kotlin Android extensions.
set -e
cd target/aar
mkdir -p x classes ../classes ../test-classes ../generated-sources/r ../android
res= pkgs=
for f in main/*.aar test/*.aar; do
  d=x/$(basename $f .aar) out=classes
  if [[ $f == test/* ]]; then [ -d $d ] && continue; out=../test-classes; fi
  if [ ! -d $d ]; then
    unzip -qo $f -d $d
    for j in $d/classes.jar $d/libs/*.jar; do if [ -f $j ]; then unzip -qo $j -d $out; fi; done
  fi
  if [ $out = classes ]; then
    if [ -d $d/res ]; then res="$res -S $d/res"; fi
    pkgs="$pkgs:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
  fi
done
cp -r classes/. ../classes/
aapt package -f -m --auto-add-overlay -M ../../src/main/AndroidManifest.xml -S ../../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J ../generated-sources/r \
  --extra-packages ${pkgs#:} -F ../android/app.ap_
[ -f tools/android-extensions.jar ] || java -cp tools/asm.jar:tools/asm-commons.jar ../../build/RemapPlugin.java \
  tools/kotlin-android-extensions.jar tools/android-extensions.jar
