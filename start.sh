#!/usr/bin/env bash
# Starts the app under Robolectric and plays Flutter's Dart side with the calls in the file given,
# or on standard input: one a line, "<channel> <method> [JSON arguments]" ("wait <ms>" lets the app
# run; # starts a comment). Prints each reply and each call the app makes back to Dart.
set -euo pipefail
cd "$(dirname "$0")"
calls=${1:-}
shift || true
if [ -z "$calls" ]; then
    calls=$(mktemp)
    cat > "$calls"
fi
mvn -B -ntp -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dcalls="$(realpath "$calls")" "$@"
