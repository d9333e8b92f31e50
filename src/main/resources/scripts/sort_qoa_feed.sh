#!/bin/sh
# QOA feed sort for DWHDataFeedMerger on the QOA interface (SORT_QOA_FEED_SCRIPT).
# Run as: sort_qoa_feed.sh <in> <out>. Sorts on MSISDN (field 1, '|' separated) so that duplicate MSISDN rows follow each other.
sort -t '|' -k1,1 -o "$2" "$1"
