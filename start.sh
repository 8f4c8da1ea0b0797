#!/usr/bin/env bash
# Start the app under Robolectric (its Android host here): HappApplication, then the launcher activity,
# or an activity given by class name, or a VIEW intent for a URI. Saves a PNG of the window and prints
# the visible texts. Usage: bash start.sh [su.quaretec.proxyutility.ui.SomeActivity | <uri>] [png path]
set -euo pipefail
cd "$(dirname "$0")"
arg="${1:-}"
prop=()
case "$arg" in
  "") ;;
  su.quaretec.*) prop+=("-Dstart.activity=$arg") ;;
  *) prop+=("-Dstart.uri=$arg") ;;
esac
exec mvn -B -q test -Dtest=StartApp -Dstart.png="${2:-target/start.png}" "${prop[@]}" -Dsurefire.failIfNoSpecifiedTests=false
