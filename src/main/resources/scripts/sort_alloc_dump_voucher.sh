#!/bin/sh
# Voucher allocation dump sort for VoucherAllocDumpMerger (SORT_ALLOC_DUMP_VOUCHER_SCRIPT), run as: sort_alloc_dump_voucher.sh <in> <out>
# Sorts on DO id (holds the SO id), allocation number and serial number (fields 2, 10, 1, '|' separated): the SO~ALLOC key the bean orders by.
sort -t '|' -k2,2 -k10,10 -k1,1 -o "$2" "$1"
