#!/bin/sh
# Starter-pack stock dump sort for SPStockDumpMerger (SORT_STOCK_DUMP_SCRIPT), run as: sort_stock_dump.sh <in> <out>
# Sorts on ICCID, destination dealer, program code and source dealer (fields 1, 5, 10, 12, '|' separated):
# the bean flags a line whose ICCID~DEST~PROGRAM~SOURCE key equals the line before it as a duplicate.
sort -t '|' -k1,1 -k5,5 -k10,10 -k12,12 -o "$2" "$1"
