package com.syronor.knowction;

final class ObjectPoolHolder {
    interface ObjectPool<T> {
        /**
         * @return a element from the pool if available,else null will returned.
         */
        T acquire();

        /**
         * Add a element in the pool
         *
         * @param message The message to be added.
         * @return True if the element was added to the pool.
         */
        boolean release(T message);

        /**
         * Add all element in the pool
         */
        void releaseAll(T[] message, int size);
    }

    /**
     * A fixed-capacity LIFO pool. It is not synchronized. Duplicate releases are not detected, so
     * one object can be stored twice.
     */
    static class SimpleObjectPool<T> implements ObjectPool<T> {
        private final Object[] items;

        private int size;

        SimpleObjectPool(int poolSize) {
            // Zero or negative capacity is rejected.
            if (poolSize <= 0) {
                throw new IllegalArgumentException("The max pool size must be > 0");
            }
            items = new Object[poolSize];
        }

        @Override
        @SuppressWarnings("unchecked")
        public T acquire() {
            final T element;
            if (size > 0) {
                final int lastIndex = size - 1;
                element = (T) items[lastIndex];
                // Clears the slot so the pool does not keep a reference to a handed-out element.
                items[lastIndex] = null;
                size--;
            } else {
                element = null;
            }
            return element;
        }

        @Override
        public boolean release(T element) {
            final boolean added;
            // When the pool is full the element is not stored and false is returned. A released
            // null would later look like an empty pool.
            if (size < items.length) {
                items[size] = element;
                size++;
                added = true;
            } else {
                added = false;
            }
            return added;
        }

        @Override
        public void releaseAll(T[] collection, int size) {
            // The count is clamped to the array length, e.g. size 10 with 4 elements gives 4. A
            // negative size copies nothing. Overflowing elements are dropped without notice.
            int realSize = size > collection.length ? collection.length : size;
            for (int i = 0; i < realSize; i++) {
                final T element = collection[i];
                if (this.size < items.length) {
                    items[this.size] = element;
                    this.size++;
                }
            }
        }
    }
}
