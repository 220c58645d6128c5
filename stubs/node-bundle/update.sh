#!/usr/bin/env bash
# STAND-IN for the node bundle's update.sh: the real one downloads a release, checks its
# signature, swaps the node binary and restarts the service. Here the newest known release is
# the version in LATEST beside this script, and an update only rewrites VERSION.
#   update.sh --check     exit 10 when LATEST is newer than VERSION, 0 when not
#   update.sh             keep the current files under .previous/, then write the newer version
#   update.sh --rollback  restore .previous/
set -euo pipefail
cd "$(dirname "$0")"
get() { sed -n "s/^$1=//p" "$2"; }
cur=$(get version VERSION)
new=$(get version LATEST)
newer() { [ "$1" != "$2" ] && [ "$(printf '%s\n%s\n' "$1" "$2" | sort -V | tail -n 1)" = "$1" ]; }
case "${1:-}" in
    --check)
        if newer "$new" "$cur"; then echo "update available: $cur -> $new"; exit 10; fi
        echo "up to date: $cur" ;;
    --rollback)
        [ -f .previous/VERSION ] || { echo "nothing to roll back" >&2; exit 1; }
        cp .previous/VERSION VERSION
        echo "rolled back to $(get version VERSION)" ;;
    "")
        newer "$new" "$cur" || { echo "up to date: $cur"; exit 0; }
        mkdir -p .previous
        cp VERSION .previous/VERSION
        sed -i "s/^version=.*/version=$new/" VERSION
        echo "updated $cur -> $new" ;;
    *)
        echo "usage: update.sh [--check | --rollback]" >&2; exit 2 ;;
esac
