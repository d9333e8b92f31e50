#!/bin/sh
# Voucher stock dump sort for VoucherStockDumpMerger (SORT_STOCK_DUMP_VOUCHER_SCRIPT), run as: sort_stock_dump_voucher.sh <in> <out>
# Sorts on serial number, dealer, program code and source dealer (fields 1, 3, 10, 12, '|' separated):
# the bean flags a line whose SERIAL~DEALER~PROGRAM~SOURCE key equals the line before it as a duplicate.
sort -t '|' -k1,1 -k3,3 -k10,10 -k12,12 -o "$2" "$1"
