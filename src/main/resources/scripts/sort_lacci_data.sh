#!/bin/sh
# LACCI data file sort for LacciDataMerger (SORT_LACCI_DATA_SCRIPT), run as: sort_lacci_data.sh <in> <out>
# Sorts on LAC ID and CELL ID (fields 2 and 3, '|' separated) so that duplicate LAC~CELL rows follow each other.
sort -t '|' -k2,2 -k3,3 -o "$2" "$1"
