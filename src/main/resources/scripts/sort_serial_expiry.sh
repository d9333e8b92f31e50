#!/bin/sh
# Serial expiry sort for SerialExpiryMerger (SORT_SERIAL_EXPIRY_SCRIPT), run as: sort_serial_expiry.sh <in> <out>
# Sorts on serial number and product code (fields 1, 2, '|' separated): the bean flags a line whose
# SERIAL~PRODUCT key equals the line before it as a duplicate.
sort -t '|' -k1,1 -k2,2 -o "$2" "$1"
