#!/bin/sh
# Stand-in for the external validator (another implementation of the LEVIS classifiers, not to
# be had here) that the Comparator tab runs: validator.sh <database.txt> <classifier.txt>.
# It runs Validator.java beside it with the project's classes (mvn compile first).
here=$(cd "$(dirname "$0")" && pwd)
exec java -cp "$here/../../target/classes" "$here/Validator.java" "$@"
