# Puts the classes of the AARs that Maven copied to target/aars on the class path (target/classes)
# and builds the resources with aapt: the R classes and target/app.ap_, which Robolectric loads.
set -e
cd target
rm -rf aar r
mkdir -p aar r classes
res=
pkgs=
for f in aars/*.aar; do
  d=aar/$(basename $f .aar)
  unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do
    if [ -f $j ]; then unzip -qo $j -d classes; fi
  done
  if [ -n "$(ls $d/res 2>/dev/null)" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  --extra-packages ${pkgs#:} -A aar/materialdatetimepicker-2.5.0/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F app.ap_
javac -nowarn -d classes $(find r -name '*.java')
