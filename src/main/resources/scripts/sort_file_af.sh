#!/bin/sh
# Activation-and-payment feed sort for MergeActivationAndPaymentFeed (SORT_FILE_SCRIPT_AF), run as: sort_file_af.sh <in> <out>
# Sorts on the first field ('|' separated), the key the bean de-duplicates on.
sort -s -t '|' -k1,1 -o "$2" "$1"
