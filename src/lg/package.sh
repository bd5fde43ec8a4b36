#!/usr/bin/env bash
# Builds the LG webOS package lg-preview.ipk, byte for byte the same on every machine (fixed
# times, owners, modes and order; gzip -n), so that LgInstallProtocol.SHA pins it:
#   bash src/lg/package.sh OUT.ipk
# An IPK is an ar archive of debian-binary, control.tar.gz (./control) and data.tar.gz; the app
# sits in data.tar.gz under usr/palm/applications/<id>/ with the shared launcher script
# src/tv/assets/tv/clear-tv.js and its stylesheet clear-tv.css.
set -euo pipefail
export LC_ALL=C
cd "$(dirname "$0")/../.."
out=$(realpath -m "${1:?output .ipk}")
id=com.zainbot.morphtv.preview
work=$(mktemp -d); trap 'rm -rf "$work"' EXIT
mkdir -p "$work/control" "$work/data/usr/palm/applications/$id" "$work/data/usr/palm/packages/$id"
cp src/lg/control "$work/control/"
cp src/lg/appinfo.json src/lg/index.html src/lg/morph-lg.js src/lg/icon.png src/tv/assets/tv/clear-tv.js src/tv/assets/tv/clear-tv.css "$work/data/usr/palm/applications/$id/"
cp src/lg/packageinfo.json "$work/data/usr/palm/packages/$id/"
printf '2.0\n' > "$work/debian-binary"
pack() {
  tar --format=ustar --sort=name --mtime=@0 --owner=0 --group=0 --numeric-owner --mode=u=rwX,go=rX \
    -C "$1" -cf - . | gzip -n -9 > "$2"
}
pack "$work/control" "$work/control.tar.gz"
pack "$work/data" "$work/data.tar.gz"
mkdir -p "$(dirname "$out")"; rm -f "$out"
(cd "$work" && ar rcD "$out" debian-binary control.tar.gz data.tar.gz)
