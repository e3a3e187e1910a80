#!/usr/bin/env bash
# Stands in for the Android device: builds the app and starts it on the Robolectric host (stubs/test/.../Device.java).
set -eu
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=Device -Dsurefire.failIfNoSpecifiedTests=false
