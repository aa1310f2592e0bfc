#!/bin/bash
# A plain stand-in for the installed server's gather_logs.sh (used with -DMSMS_HOME=stubs/msms_home).
# Archives the server's logs folder (server/logs beside this admin folder) and prints log_file=<archive>.
ROOT=$(cd "$(dirname "$0")/../../.." && pwd) || exit 1
mkdir -p "$ROOT/server/data/gathered_logs" || exit 1
ARCHIVE="$ROOT/server/data/gathered_logs/logs_$(date +%Y%m%d_%H%M%S).tar.gz"
tar -czf "$ARCHIVE" -C "$ROOT/server" logs || exit 1
echo "log_file=$ARCHIVE"
