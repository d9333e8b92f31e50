#!/bin/sh
# Starter-pack allocation dump sort for SPAllocDumpMerger (SORT_ALLOC_DUMP_SCRIPT), run as: sort_alloc_dump.sh <in> <out>
# Sorts on DO ID (holds the SO ID) and ALLOC ID (fields 4 and 10, '|' separated), the keys the bean orders by.
sort -t '|' -k4,4 -k10,10 -o "$2" "$1"
