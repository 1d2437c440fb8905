#!/usr/bin/env bash
# Compiles what is in the build (all sources less build/not-yet.txt) and lists javac's errors by file in
# target/javac.log. Exit code: Maven's.
cd "$(dirname "$0")/.." || exit 1
mkdir -p target
mvn -B -o -q compile "$@" > target/mvn-compile.log 2>&1
rc=$?
grep -aE '^\[ERROR\] /.*\.java:\[' target/mvn-compile.log | sed 's|^\[ERROR\] ||; s|'"$PWD"'/target/staged-src/||' > target/javac.log
echo "maven exit $rc; $(wc -l < target/javac.log) javac errors in $(cut -d: -f1 target/javac.log | sort -u | wc -l) files (target/javac.log)"
exit $rc
