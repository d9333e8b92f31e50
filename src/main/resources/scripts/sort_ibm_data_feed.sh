#!/bin/sh
# DWH data feed sort for DWHDataFeedMerger on the other DWH feeds (SORT_IBM_DATA_FEED_SCRIPT).
# Run as: sort_ibm_data_feed.sh <in> <out>. Sorts on ICCID and MSISDN (fields 1 and 2, '|' separated) so that duplicate ICCID~MSISDN rows follow each other.
sort -t '|' -k1,1 -k2,2 -o "$2" "$1"
