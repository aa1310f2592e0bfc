#!/bin/bash
# A plain stand-in for the installed server's show_audit_log.sh (used with -DMSMS_HOME=stubs/msms_home).
# Prints the audit file it is given; exits non-zero if it cannot be read.
cat "$1"
