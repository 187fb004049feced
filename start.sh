#!/usr/bin/env bash
# Starts the stand-in Paper server (stubs/paper) in ./run with the built plugin, and hands it this
# terminal as its console.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p run/plugins
cp target/WoodworkingSaw-*.jar run/plugins/
cd run
exec java -jar ../stubs/paper/target/paper-api-1.0.jar
