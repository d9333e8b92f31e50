#!/bin/sh
# Activation feed sort for ActivationFeedMerger / ReProcessActivationFeed (SORT_ACTIVATION_FEED_SCRIPT).
# Run as: sort_activation_feed.sh <in> <out>. Sorts on MSISDN (field 1, '|' separated) so that duplicate MSISDN rows follow each other.
sort -t '|' -k1,1 -o "$2" "$1"
