#!/bin/sh
# Deactivation feed sort for DWHDeactivationFeed / ReProcessDeactivationFeed (SORT_DEACTIVATION_FEED_SCRIPT).
# Run as: sort_deactivation_feed.sh <in> <out>. Sorts on MSISDN (field 1, '|' separated) so that duplicate MSISDN rows follow each other.
sort -t '|' -k1,1 -o "$2" "$1"
