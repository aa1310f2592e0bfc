#!/bin/bash
# A plain stand-in for the installed server's upgrade_gui.sh (used with -DMSMS_HOME=stubs/msms_home).
# Checks that the upgrade container $1 is a readable (tar) archive and lists what it holds;
# exits non-zero otherwise. It installs nothing.
[ -f "$1" ] && [ -r "$1" ] || { echo "Cannot read upgrade container: $1"; exit 2; }
echo "Upgrade container $1 holds:"
tar -tf "$1" || { echo "Not a valid upgrade container: $1"; exit 1; }
